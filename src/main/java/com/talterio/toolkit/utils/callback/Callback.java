package com.talterio.toolkit.utils.callback;

/**
 * A result handed back once an asynchronous request ends.
 */
public interface Callback<T> {
    void onCallback(T result);
}
