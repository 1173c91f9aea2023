/*
 * Holds a question's index, allNum, option count, true answer string and multiple-select flag, all
 * fixed by the constructor with no range checks.
 */
package com.obbelix.pellemex.model;

public class QuestionInfo {
    private int index;
    private int allNum;
    private int optionNum;
    private String trueAnswer;
    private boolean multipleSelect;

    /**
     * The three int arguments come first and share a type, so call sites must keep index, allNum,
     * optionNum in this order.
     */
    public QuestionInfo(int index, int allNum,int optionNum, String trueAnswer, boolean multipleSelect) {
        this.index = index;
        this.allNum = allNum;
        this.optionNum = optionNum;
        this.trueAnswer = trueAnswer;
        this.multipleSelect = multipleSelect;
    }

    public int getIndex() {
        return index;
    }

    public int getAllNum() {
        return allNum;
    }

    public String getTrueAnswer() {
        return trueAnswer;
    }

    public boolean isMultipleSelect() {
        return multipleSelect;
    }

    public int getOptionNum() {
        return optionNum;
    }
}
