package io.github.obdania.network.okhttp;

import io.github.obdania.network.log.Logger;

import ta.e_2;
import ta.r_2;

/**
 * Subclasses build the listener for each call; logger stays null until setLogger is called.
 */
public abstract class LoggerEventListenerFactory implements r_2.c_2 {

  public Logger logger;

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  @Override
  public abstract r_2 create(e_2 call);
}
