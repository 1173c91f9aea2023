/*
 * Samples system-wide and own-process CPU usage from /proc/stat and /proc/self/stat and writes
 * whole percentages into the caller's map under "cpu" and "app_cpu". Both files are opened on the
 * first call and rewound on later calls, so they stay open until closeStreams. Usage is a delta
 * between consecutive calls: the first call only records baseline counters and adds nothing to the
 * map, and each later call reports the share of time since the call before it.
 */
package com.obbelix.rtc.track;

import com.obbelix.rtc.IoUtils;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class CpuMonitor {

    private RandomAccessFile systemStat;
    private RandomAccessFile processStat;
    /**
     * These stay null until a first sample succeeds, and that null check decides whether a call
     * only records a baseline.
     */
    private Long prevTotalTime;
    private Long prevBusyTime;
    private Long prevAppTime;

    public void collectCpuUsage(HashMap<String, Object> body) {
        try {
            if (body != null) {
                if (systemStat != null && processStat != null) {
                    // Rewinding lets the open handles read the first line again on each call.
                    systemStat.seek(0);
                    processStat.seek(0);
                } else {
                    systemStat = new RandomAccessFile("/proc/stat", "r");
                    processStat = new RandomAccessFile("/proc/self/stat", "r");
                }

                String statStr = systemStat.readLine();
                String appStatStr = processStat.readLine();

                String[] stats = statStr.split("\\s+");
                String[] appStats = appStatStr.split("\\s+");

                // 1-user  2-nice  3-sys  4-idle  5-iowait  6-irq  7-softirq
                long user = Long.parseLong(stats[1]);
                long nice = Long.parseLong(stats[2]);
                long sys = Long.parseLong(stats[3]);
                // Total sums the aggregate line's idle, user, nice, sys, iowait, irq and softirq
                // ticks, while busy counts only user, nice and sys, so iowait and irq time counts
                // as not busy.
                long totalTime = Long.parseLong(stats[4]) + user + nice + sys + Long.parseLong(stats[5]) + Long.parseLong(stats[6]) + Long.parseLong(stats[7]);
                long busyTime = user + nice + sys;
                // After the whitespace split, indexes 13 to 16 are the process's utime, stime,
                // cutime and cstime ticks.
                long app = Long.parseLong(appStats[13]) + Long.parseLong(appStats[14]) + Long.parseLong(appStats[15]);
                long appTime = app + Long.parseLong(appStats[16]);

                if (prevTotalTime == null && prevAppTime == null) {
                    prevTotalTime = totalTime;
                    prevAppTime = appTime;
                    prevBusyTime = busyTime;
                } else {
                    // Example: if busy ticks rose by 30 while total rose by 200 since the last
                    // call, cpu is 30 / 200 × 100 = 15.0.
                    double cpu = (double) (busyTime - prevBusyTime) / (double) (totalTime - prevTotalTime) * 100.0;
                    double pkg_cpu = (double) (appTime - prevAppTime) / (double) (totalTime - prevTotalTime) * 100.0;

                    // Adding 0.5 before the int cast rounds a non-negative value to the nearest
                    // integer, so 14.6 is stored as the string "15".
                    body.put("cpu", String.valueOf((int) (cpu + 0.5)));
                    body.put("app_cpu", String.valueOf((int) (pkg_cpu + 0.5)));

                    prevTotalTime = totalTime;
                    prevBusyTime = busyTime;
                    prevAppTime = appTime;
                }

            }
        } catch (FileNotFoundException ex) {
            // ignore
        } catch (Exception ex) {
            // Parse and read errors are printed and the call returns without updating the map or
            // the baseline.
            ex.printStackTrace();
        }
    }

    public void closeStreams() {
        IoUtils.closeQuietly(systemStat);
        IoUtils.closeQuietly(processStat);
    }


}
