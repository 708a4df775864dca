/*
 * Base DnsCache holding a Logger for subclasses, assigned through setLogger.
 */
package io.github.obdania.network.okhttp.dns.cache;

import io.github.obdania.network.log.Logger;

public abstract class LoggerDnsCache implements DnsCache {
    public Logger logger;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }
}
