package io.github.obdania.network.retrofit;

import io.github.obdania.network.log.Logger;

import ob.i_2;

/**
 * logger stays null until setLogger is called.
 */
public abstract class LoggerConverterFactory extends i_2.a_2 {
    public Logger logger;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }
}
