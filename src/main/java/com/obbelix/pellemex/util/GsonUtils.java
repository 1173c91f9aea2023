package com.obbelix.pellemex.util;

import com.google.a.e;
import com.google.a.j;
import com.google.a.m;
import com.google.a.o;

public class GsonUtils {
    /**
     * Shared static instances, created once when the class loads.
     */
    public static e gson = new e();
    public static o jsonParser = new o();

    public static String toJson(Object object) {
        return gson.a(object);
    }

    public static m parseToElement(String jsonString){
        Object element=jsonParser.a(jsonString);
        // Casts the parsed result to m; input that parses to another type throws
        // ClassCastException.
        return (m)element;
    }

    public static <T> T fromJson(j json ,Class<T> clazz){
        return gson.a(json,clazz);
    }

}
