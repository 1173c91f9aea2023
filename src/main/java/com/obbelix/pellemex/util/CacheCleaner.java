/*
 * Keeps the app's on-disk cache within bounds: the cache is the apk, pdf and png files in the root
 * path plus everything in the courseware, playback and uploaded directories. calculateCacheSize
 * and clearCache cover the same six sets, so a reported size matches what clearing removes.
 * ensureFreeSpace is the entry point before a download. It either frees a computed shortage
 * through deleteOldestFiles or falls back to trimIfOverLimit. Eviction only ever touches
 * courseware and playback files, oldest first, and measures the cache again after every deletion.
 */
package com.obbelix.pellemex.util;

import android.text.TextUtils;

import com.obbelix.rtc.pellemex.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CacheCleaner {
    private static final String logTag = CacheCleaner.class.getSimpleName();

    /**
     * 1024 * 1024 = 1,048,576 bytes; the long literal keeps the later multiplications in long
     * arithmetic.
     */
    private static long megabyte = 1024l * 1024;// 1MB
    /**
     * 800 * 1,048,576 = 838,860,800 bytes, used as the eviction target when deleteOldestFiles gets
     * 0.
     */
    private static long cacheLimit = megabyte * 800;// 缓存总限额为800MB

    /**
     * 清除全部Cache文件，包含课件/回放/已上传视频
     */
    public static void clearCache() {
        // An exception in any step skips the steps after it and is only logged, so a partial clear
        // is possible.
        try {
            /**
             * Apk/Pdf/Png
             */
            clearDir(FileUtils.getRootPath(), "apk");
            clearDir(FileUtils.getRootPath(), "pdf");
            clearDir(FileUtils.getRootPath(), "png");

            // A null suffix removes every direct entry of the directory.
            clearDir(FileUtils.getCoursewarePath(), null);
            clearDir(FileUtils.getPlaybackPath(), null);
            clearDir(FileUtils.getUploadedPath(), null);
        } catch (Exception e) {
            Logger.error(logTag, String.format("clearCache Failed! Error=%s", e.getMessage()));
        }
    }

    /**
     * 计算Cache目录的大小，相当于系统设置内Clear Cache的显示大小
     *
     * @return Cache总体积
     */
    public static long calculateCacheSize() {
        // Mirrors clearCache step for step, so the total is exactly what clearCache would target.
        long calcCacheSize = 0l;
        try {
            calcCacheSize += dirSize(FileUtils.getRootPath(), "apk");
            calcCacheSize += dirSize(FileUtils.getRootPath(), "pdf");
            calcCacheSize += dirSize(FileUtils.getRootPath(), "png");

            calcCacheSize += dirSize(FileUtils.getCoursewarePath(), null);
            calcCacheSize += dirSize(FileUtils.getPlaybackPath(), null);
            calcCacheSize += dirSize(FileUtils.getUploadedPath(), null);
        } catch (Exception e) {
            Logger.error(logTag, String.format("calcCache Failed! Error=%s", e.getMessage()));
        }

        return calcCacheSize;
    }

    /**
     * 删除目录下指定后缀的文件或所有文件
     *
     * @param name 文件名后缀
     */
    public static void clearDir(String path, String name) {
        // Deletion is not recursive; File.delete on a non-empty subdirectory fails, so such
        // entries stay.
        File[] filesToClear = null;
        if (TextUtils.isEmpty(name)) {
            File clearDir = new File(path);
            filesToClear = clearDir.listFiles();
        } else {
            File clearDir = new File(path);
            filesToClear = clearDir.listFiles(pathname -> pathname.getName().endsWith(name));
        }

        // listFiles yields null when the path is missing or not a directory, which makes the call
        // a no-op.
        if (filesToClear != null) {
            for (File fileToClear : filesToClear) {
                fileToClear.delete();
            }
        }
    }

    /**
     * 计算目录占用大小，但不递归子目录
     *
     * @param name 文件名后缀
     */
    public static long dirSize(String path, String name) {
        // Sums File.length of direct entries only; files inside subdirectories are not counted.
        long dirSize = 0l;

        File[] files = null;
        if (TextUtils.isEmpty(name)) {
            File dir = new File(path);
            files = dir.listFiles();
        } else {
            File dir = new File(path);
            files = dir.listFiles(pathname -> pathname.getName().endsWith(name));
        }

        if (files != null) {
            for (File file : files) {
                dirSize += file.length();
            }
        }
        return dirSize;
    }

    /**
     * 确保有足够的空间存放下载文件
     *
     * @param fileSize
     */
    public static void ensureFreeSpace(long fileSize) {
        // 当外置存储卡剩余空间不足「fileSize」加10MB字节，优先删除Cache区
        long availableExternal = FileUtils.getAvailableExternalBytes();
        // Example: a 50 MB file with 40 MB free gives a required 60 MB and a shortage of 20 MB.
        long requiredSpace = fileSize + 10 * megabyte;
        long shortage = requiredSpace - availableExternal;
        // Eviction runs only when space is short and the cache is larger than the shortage;
        // otherwise only the 800 MB cap is enforced.
        if (availableExternal < requiredSpace && shortage < calculateCacheSize()) {
            deleteOldestFiles(shortage);
        } else {
            // 现有空间足够下载新文件，但仍执行一个安全检察，对cache大小超出规定值的进行清理
            trimIfOverLimit();
        }
    }

    /**
     * 当Cache大小超出规定值时，执行清除动作
     */
    public static void trimIfOverLimit() {
        // Uploaded videos are dropped first as a whole, and the cache is measured again before
        // older courseware or playback files are touched.
        if (calculateCacheSize() >= cacheLimit) {
            clearDir(FileUtils.getUploadedPath(), null);
            if (calculateCacheSize() >= cacheLimit) {
                deleteOldestFiles(0);// 清理课程回放、课件目录中最早的文件
            }
        }
    }

    /**
     * <pre>
     *     清理课程回放目录、课件目录中最早的文件，
     *     以腾出「bytesRequired」字节的空间；为0时清理到缓存限额以下
     * </pre>
     *
     * @param bytesRequired
     */
    private static void deleteOldestFiles(final long bytesRequired) {
        // If the cache cannot cover the request at all, everything is cleared instead of evicting
        // file by file.
        long currentCacheSize = calculateCacheSize();
        if (currentCacheSize < bytesRequired) {
            clearCache();
            return;
        }

        // 计算目标Cache大小
        final long mustClearedSpace = (bytesRequired == 0) ? cacheLimit : (currentCacheSize - bytesRequired);

        List<String> pathList = new ArrayList<>();
        pathList.add(FileUtils.getCoursewarePath());
        pathList.add(FileUtils.getPlaybackPath());

        // 将需要清理的目录下所有目标文件加入候选队列
        List<File> deleteCandidates = new ArrayList<>();
        for (String path : pathList) {
            File dir = new File(path);
            if (dir.exists()) {
                // Only direct entries of these two directories are candidates; root apk/pdf/png
                // files and uploaded files are never evicted here.
                deleteCandidates.addAll(Arrays.asList(dir.listFiles()));
            }
        }

        // 按最早修改时间排序
        Collections.sort(deleteCandidates, fileAgeComparator());

        Iterator<File> iterator = deleteCandidates.iterator();
        while (iterator.hasNext()) {
            // 删除最早的文件
            iterator.next().delete();
            // 判断当前Cache大小是否满足最小清理空间
            if (calculateCacheSize() < mustClearedSpace) {
                break;
            }
        }
    }

    /**
     * 根据最后修改时间，比较两个文件的早晚
     */
    private static Comparator<File> fileAgeComparator() {
        return (file1, file2) -> {
            // Only the sign of the difference is returned, so the long gap is never narrowed to an
            // int.
            long t1 = file1.lastModified() - file2.lastModified();
            return t1 > 0 ? 1 : (t1 == 0 ? 0 : -1);
        };
    }
}
