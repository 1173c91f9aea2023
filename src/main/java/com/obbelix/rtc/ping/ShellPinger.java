/*
 * Pings a host by running the system ping command as a child process, reading all of its standard
 * output and pulling packet loss and round-trip times out with regular expressions. The raw output
 * is kept Base64-encoded in extMessage. Any exception during launch or reading gives a null result
 * instead of a partial one.
 */
package com.obbelix.rtc.ping;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.obbelix.rtc.IoUtils;

import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class ShellPinger implements Pinger {

    @Override
    public PingResult ping(String dst, int count) {
        PingResult result = null;
        // count becomes the -c argument, so ping stops after that many probes and the read loop
        // below can reach end of stream.
        String cmd = String.format("ping -c %d %s", count, dst);

        InputStreamReader stream = null;

        try {
            Process process = Runtime.getRuntime().exec(cmd);
            stream = new InputStreamReader(process.getInputStream());
            StringBuilder builder = new StringBuilder();
            // Reads one char at a time until end of stream, which arrives when the process closes
            // its output; stderr is never read.
            while (true) {
                int c = stream.read();
                if (c != -1) {
                    builder.append((char) c);
                } else {
                    break;
                }
            }
            result = new PingResult();
            result.address = dst;
            result.count = count;
            String raw = builder.toString();
            if (raw == null || raw.length() == 0) {
                // Empty output is recorded as no network, and the statistics stay at -1.
                result.extMessage = "no network";
            } else {
                parsePingOutput(result, raw);
            }
        } catch (Exception e) {
            result = null;
        } finally {
            IoUtils.closeQuietly(stream);
        }
        return result;
    }

    private void parsePingOutput(PingResult result, String output) {

        // Stores the whole raw output, encoded with the URL-safe Base64 alphabet.
        result.extMessage = Base64.encodeToString(output.getBytes(), Base64.URL_SAFE);

        Pattern p = Pattern.compile("(\\d+).*?transmitted,\\s+(\\d+)\\s+received");
        Matcher m = p.matcher(output);
        if (m.find()) {
            // Lost probes are transmitted minus received; "4 packets transmitted, 3 received"
            // gives 1.
            result.timeoutCount = Integer.valueOf(m.group(1)) - Integer.valueOf(m.group(2));
        }

        p = Pattern.compile("min/avg/max/mdev\\s+=\\s+([^/]+)/([^/]+)/([^/]+)");
        m = p.matcher(output);
        if (m.find()) {
            // Times are truncated, not rounded: a summary of 12.3/15.8/20.9 gives min 12, average
            // 15 and max 20.
            result.minTime = Float.valueOf(m.group(1)).intValue();
            result.averageTime = Float.valueOf(m.group(2)).intValue();
            result.maxTime = Float.valueOf(m.group(3)).intValue();
        }
    }
}
