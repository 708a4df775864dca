/*
 * Sends log messages to android.util.Log with a fixed prefix. A message is dropped when its
 * Android priority is below a threshold that is fixed when the Builder builds the instance.
 */
package io.github.obdania.network.log;

import android.util.Log;

public class AndroidLogger implements Logger {

  /**
   * Built with the Builder defaults, which are threshold ERROR and an empty prefix, so only e()
   * reaches Log and isDebug() returns false.
   */
  public static Logger DEFAULT =AndroidLogger.newBuilder()
      .build();

  public final int level;
  public final String prefix;

  private AndroidLogger(Builder builder) {
    this.level = builder.level;
    this.prefix = builder.prefix;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Compares Android priority constants, which rise from VERBOSE to ERROR. With threshold INFO,
   * DEBUG fails and WARN passes.
   */
  public final boolean isLevelEnabled(int level) {
    return level >= this.level;
  }

  @Override public void d(String tag, Object message) {
    if (!isLevelEnabled(Log.DEBUG)) {
      return;
    }
    Log.d(tag, prefix + message);
  }

  @Override public void e(String tag, Object message) {
    if (!isLevelEnabled(Log.ERROR)) {
      return;
    }
    Log.e(tag, prefix + message);
  }

  @Override public String getPrefix() {
    return prefix;
  }

  @Override public void i(String tag, Object message) {
    if (!isLevelEnabled(Log.INFO)) {
      return;
    }
    Log.i(tag, prefix + message);
  }

  @Override public boolean isDebug() {
    return isLevelEnabled(Log.DEBUG);
  }

  @Override public void w(String tag, Object message) {
    if (!isLevelEnabled(Log.WARN)) {
      return;
    }
    Log.w(tag, prefix + message);
  }

  public static final class Builder {
    public int level = Log.ERROR;
    public String prefix = "";

    public AndroidLogger build() {
      return new AndroidLogger(this);
    }

    public Builder level(int logLevel) {
      // Values outside VERBOSE..ERROR, such as ASSERT, are ignored and the previous threshold
      // stays.
      if (logLevel >= Log.VERBOSE && logLevel <= Log.ERROR) {
        this.level = logLevel;
      }
      return this;
    }

    public Builder prefix(String prefix) {
      this.prefix = prefix;
      return this;
    }
  }
}
