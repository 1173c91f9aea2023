/*
 * Defines one shared key string, "users", in a mutable static field.
 */
package com.obbelix.pellemex.util;

public class UserKeys {

    /**
     * 登录用户
     */
    public static String usersKey = "users";
}
