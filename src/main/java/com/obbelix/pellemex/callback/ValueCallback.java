/*
 * Callback with one method that receives a single value of type T.
 */
package com.obbelix.pellemex.callback;

public interface ValueCallback<T> {
    void accept(T t);
}
