/*
 * Callback with one method that takes no argument and returns nothing.
 */
package com.obbelix.pellemex.callback;

public interface SimpleCallback {
    void execute();
}
