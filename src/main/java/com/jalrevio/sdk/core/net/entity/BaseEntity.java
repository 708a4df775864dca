package com.jalrevio.sdk.core.net.entity;

/**
 * The server's reply envelope: code 200 means success, data holds the payload.
 */
public class BaseEntity<T> {
    public int code;
    public String msg;
    public T data;
}
