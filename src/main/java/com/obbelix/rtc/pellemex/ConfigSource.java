/*
 * Describes a configuration by a display label and its target Environment.
 */
package com.obbelix.rtc.pellemex;

public interface ConfigSource {
    String getLabel();
    Environment getEnvironment();
}
