package com.obbelix.pellemex.model;

public class NumberMessage extends BaseMessage{
    private int number;

    @Override
    public int getType() {
        return 21;
    }

    @Override
    protected void writeBody(com.google.a.m json) {
    }

    @Override
    protected void readBody(com.google.a.m json) {
        // Throws if "number" is missing.
        setNumber(json.a("number").e());
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
