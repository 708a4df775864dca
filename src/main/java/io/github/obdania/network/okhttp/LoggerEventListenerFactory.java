/*
 * Abstract OkHttp EventListener.Factory that carries a settable Logger for subclasses, which build
 * one listener per Call in create.
 */
package io.github.obdania.network.okhttp;

import io.github.obdania.network.log.Logger;

import okhttp3.Call;
import okhttp3.EventListener;

public abstract class LoggerEventListenerFactory implements EventListener.Factory {

  public Logger logger;

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  @Override
  public abstract EventListener create(Call call);
}
