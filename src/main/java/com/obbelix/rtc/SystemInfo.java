/*
 * Reads memory and CPU figures from the Java runtime and from Linux /proc files, giving 0 or an
 * empty string when a read fails.
 */
package com.obbelix.rtc;

import java.io.BufferedReader;
import java.io.FileReader;

public class SystemInfo {
    /**
     * 获取内存使用率
     */
    public static long getMemoryUsagePercent() {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        long usage = total - free;
        // Multiplying before dividing keeps whole percents of the heap limit. Example: total 64 MB
        // and free 16 MB give 48 MB used; with max 256 MB, 100 × 48 / 256 = 18, truncated from
        // 18.75.
        return 100 * usage / max;
    }

	/**
	 * @return total memory bytes
	 */
	public static long getTotalMemory() {
        String memInfo = null;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fileReader, 8 * 1024);
            String line = reader.readLine();
            // The first /proc/meminfo line reads "MemTotal: <n> kB", so field 1 is the total in
            // kilobytes, scaled by 1024 on return. Any read or parse failure yields 0.
            String[] split = line.split("\\s+");
            memInfo = split[1];
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        long result = 0;
        if (null != memInfo) {
            try {
                result = Long.valueOf(memInfo);
            } catch (Exception ignored) { }
        }
        return result * 1024;
    }

	/**
	 * CPU信息
	 */
	public static String getCpuModel() {
	        String result = "";
	        try {
	            FileReader fileReader = new FileReader("/proc/cpuinfo");
	            BufferedReader bufReader = new BufferedReader(fileReader);
	            String line = bufReader.readLine();
	            // Returns the text after the first colon and its following spaces on the first
	            // /proc/cpuinfo line. A failure leaves the empty string.
	            String[] array = line.split(":\\s+", 2);
	            for (int i = 0; i < array.length; i++)
	            {
	            }
	            result = array[1];
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return result;
	    }
}
