/*
 * Message type 12 carrying a choice question's option image urls, its per-option results and the
 * question kind, with null arrays written as empty JSON arrays.
 */
package com.obbelix.pellemex.model;

// ! 选择题答题信息
public class ChoiceMessage extends BaseMessage {
    public String[] options; //每个选项图片的url
    public String[] results; //每项结果
    /**
     * Separate from getType(): this goes into the body as the "type" property, while code 12 sits
     * in the envelope.
     */
    public int type;    //单选题：type = 1  多选题：type = 2

    @Override
    public int getType() {
        return 12;
    }

    @Override
    protected void writeBody(com.google.gson.JsonObject json) {
        com.google.gson.JsonArray optionsJson = new com.google.gson.JsonArray();
        com.google.gson.JsonArray resultsJson = new com.google.gson.JsonArray();

        if (options != null) {
            for (String o : options) {
                optionsJson.add(o);
            }
        }
        json.add("options", optionsJson);

        if (results != null) {
            for (String o : results) {
                resultsJson.add(o);
            }
        }

        json.add("results", resultsJson);
        json.addProperty("type", type);
    }

}
