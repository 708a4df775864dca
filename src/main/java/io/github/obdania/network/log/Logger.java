package io.github.obdania.network.log;

/**
 * Log sink of the network library; AndroidLogger and the app's LogPrinter implement it.
 */
public interface Logger {
  void d(String tag, Object message);

  void i(String tag, Object message);

  void w(String tag, Object message);

  void e(String tag, Object message);

  boolean isDebug();

  String getPrefix();
}
