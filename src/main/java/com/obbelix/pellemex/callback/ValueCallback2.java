package com.obbelix.pellemex.callback;

/**
 * Callback that receives one value of type T.
 */
public interface ValueCallback2<T> {
    void accept(T t);
}
