/*
 * Abstract OkHttp Interceptor that holds a settable Logger for subclasses to use inside their
 * intercept implementation.
 */
package io.github.obdania.network.okhttp;

import io.github.obdania.network.log.Logger;

import okhttp3.Response;
import okhttp3.Interceptor;

public abstract class LoggerInterceptor implements Interceptor {

  public Logger logger;

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  @Override
  public abstract Response intercept(Interceptor.Chain chain);
}
