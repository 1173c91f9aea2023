package com.obbelix.rtc.pellemex;

/**
 * Each constant carries a lowercase string used as its external value.
 */
public enum Environment2 {

    RD("rd"),
    QA("qa"),
    PD("pd");

    private String value;

    Environment2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
