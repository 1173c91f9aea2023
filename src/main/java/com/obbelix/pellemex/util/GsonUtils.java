package com.obbelix.pellemex.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class GsonUtils {
    /**
     * Shared static instances, created once when the class loads.
     */
    public static Gson gson = new Gson();
    public static JsonParser jsonParser = new JsonParser();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static JsonObject parseToElement(String jsonString){
        // Casts the parsed result to JsonObject; input that parses to another type throws
        // ClassCastException.
        return (JsonObject)jsonParser.parse(jsonString);
    }

    public static <T> T fromJson(JsonElement json ,Class<T> clazz){
        return gson.fromJson(json,clazz);
    }

}
