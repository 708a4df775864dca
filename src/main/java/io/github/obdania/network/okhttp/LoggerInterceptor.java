package io.github.obdania.network.okhttp;

import io.github.obdania.network.log.Logger;

import ta.d0_2;
import ta.w_2;

/**
 * Subclasses do the interception; logger stays null until setLogger is called.
 */
public abstract class LoggerInterceptor implements w_2 {

  public Logger logger;

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  @Override
  public abstract d0_2 intercept(w_2.a_2 chain);
}
