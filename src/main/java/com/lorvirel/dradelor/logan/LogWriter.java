/*
 * Callback that receives a log message with an integer code. LoganFacade.write forwards to it, and
 * LoganDelegate hands it to its backend.
 */
package com.lorvirel.dradelor.logan;

 public interface LogWriter {
    void write(String log, int code);
}
