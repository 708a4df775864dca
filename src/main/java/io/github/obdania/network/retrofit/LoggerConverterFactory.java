/*
 * Retrofit converter factory base that only holds a Logger for subclasses, assigned through
 * setLogger.
 */
package io.github.obdania.network.retrofit;

import io.github.obdania.network.log.Logger;

import retrofit2.Converter;

public abstract class LoggerConverterFactory extends Converter.Factory {
    public Logger logger;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }
}
