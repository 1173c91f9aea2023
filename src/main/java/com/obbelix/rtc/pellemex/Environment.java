/*
 * Enumerates three deployment environments, each exposing a short lowercase string through
 * getValue.
 */
package com.obbelix.rtc.pellemex;

public enum Environment {

    RD("rd"),
    QA("qa"),
    PD("pd");

    private String value;

    Environment(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
