/*
 * Abstracts one ping run against a host for a given probe count.
 */
package com.obbelix.rtc.ping;

public interface Pinger {

    PingResult ping(String dst, int count);
}
