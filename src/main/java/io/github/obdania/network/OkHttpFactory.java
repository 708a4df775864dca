/*
 * Builds OkHttpClient instances from a mutable Builder holding timeouts, DNS, proxy, TLS,
 * interceptor, dispatcher, event-listener and logger settings. build runs the apply steps in a
 * fixed order. applyTimeouts comes first because it also fills in AndroidLogger.DEFAULT when no
 * logger was set, and the DNS, TLS and interceptor steps use logger without a null check. The
 * chosen logger is pushed into any LoggerInterceptor and LoggerEventListenerFactory, and an
 * HttpLoggingInterceptor is always added. build writes its defaults back into the Builder's dns
 * and logger fields, so a second build on the same Builder reuses them.
 */
package io.github.obdania.network;

import android.text.TextUtils;

import okhttp3.logging.HttpLoggingInterceptor;

import io.github.obdania.network.log.AndroidLogger;
import io.github.obdania.network.log.Logger;
import io.github.obdania.network.okhttp.HostnameNotVerifier;
import io.github.obdania.network.okhttp.LoggerEventListenerFactory;
import io.github.obdania.network.okhttp.LoggerInterceptor;
import io.github.obdania.network.okhttp.SSLSocketFactoryProxy;
import io.github.obdania.network.okhttp.compat.NetworkCompat;
import io.github.obdania.network.okhttp.dns.SmartDns;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.TlsVersion;
import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * OkHttpClient 工厂类
 * <p>
 * 提供创建配置好的 OkHttpClient 实例
 * 支持自定义配置
 */
public final class OkHttpFactory {

    /**
     * 创建一个 OkHttpClient 实例
     *
     * @return OkHttpClient 实例
     */
    public static OkHttpClient create() {
        // Defaults: 20-second timeouts with retry, system DNS through SmartDns, no proxy, the
        // default connection specs and AndroidLogger.DEFAULT.
        return new OkHttpFactory.Builder().build();
    }

    /**
     * 创建 OkHttpClient.Builder
     *
     * @return Builder 实例
     */
    public static Builder createBuilder() {
        return new Builder();
    }

    /**
     * OkHttpClient 构建器
     */
    public static final class Builder {
        /**
         * Timeouts are in milliseconds (20 * 1000 is 20 seconds) and are passed to OkHttp as is,
         * where 0 means no timeout.
         */
        public int connectTimeout = 20 * 1000;
        public int readTimeout = 20 * 1000;
        public int writeTimeout = 20 * 1000;
        public boolean retryOnConnectionFailure = true;
        /**
         * When true, applyTlsConfig installs the trust managers from SSLSocketFactoryProxy
         * together with a HostnameNotVerifier.
         */
        public boolean trustAll;
        /**
         * Holds a SmartDns only: dns() wraps other resolvers, and applyDns fills in a
         * system-resolver one when unset.
         */
        public SmartDns dns;
        public Proxy proxy;
        /**
         * Created on the first add with room for five; list order is the order the interceptors
         * are added to the client.
         */
        public List<Interceptor> interceptors;
        public List<Interceptor> networkInterceptors;
        public EventListener.Factory eventListenerFactory;
        public Dispatcher dispatcher;
        public TlsVersion[] tlsVersions;
        public Logger logger;

        private Builder() {
        }

        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder writeTimeout(int writeTimeout) {
            this.writeTimeout = writeTimeout;
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            if (interceptors == null) {
                interceptors = new ArrayList<>(5);
            }
            interceptors.add(interceptor);
            return this;
        }

        public Builder addNetworkInterceptor(Interceptor interceptor) {
            if (networkInterceptors == null) {
                networkInterceptors = new ArrayList<>(5);
            }
            networkInterceptors.add(interceptor);
            return this;
        }

        /**
         * 设置分发器
         *
         * @param dispatcher Dispatcher 实例
         * @return Builder
         */
        public Builder dispatcher(Dispatcher dispatcher) {
            this.dispatcher = dispatcher;
            return this;
        }

        public Builder dns(Dns dns) {
            // A plain Dns becomes the sole resolver of a new SmartDns, so later code can treat the
            // field uniformly.
            this.dns = dns instanceof SmartDns ? (SmartDns) dns : SmartDns.newBuilder().addDns(dns).build();
            return this;
        }

        public Builder eventListenerFactory(EventListener.Factory factory) {
            eventListenerFactory = factory;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder httpProxy(String host, int port) {
            // An empty host or a non-positive port leaves any previous proxy in place rather than
            // clearing it, and a port above 65535 makes InetSocketAddress throw. The last proxy
            // set through any of the three proxy methods wins.
            if (!TextUtils.isEmpty(host) && port > 0) {
                return proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
            }
            return this;
        }

        public Builder proxy(Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder retryOnConnectionFailure(boolean retryOnConnectionFailure) {
            this.retryOnConnectionFailure = retryOnConnectionFailure;
            return this;
        }

        public Builder socksProxy(String host, int port) {
            if (!TextUtils.isEmpty(host) && port > 0) {
                return proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, port)));
            }
            return this;
        }

        /**
         * 设置 TLS 版本号
         *
         * @param tlsVersions TLS 版本号
         * @return Builder
         */
        public Builder tlsVersions(TlsVersion... tlsVersions) {
            // Stores the array as given; null or empty falls back to the default connection specs.
            this.tlsVersions = tlsVersions;
            return this;
        }

        public Builder trustAllCertsAndHosts(boolean trustAll) {
            this.trustAll = trustAll;
            return this;
        }

        /**
         * 创建 OkHttpClient 实例
         *
         * @return OkHttpClient 实例
         */
        public OkHttpClient build() {
            // Each call starts a fresh OkHttpClient.Builder, so every client gets its own
            // connection pool, and its own dispatcher unless one is supplied.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

            // 设置超时时间
            applyTimeouts(clientBuilder);

            // 设置自定义 DNS
            applyDns(clientBuilder);

            // 设置代理
            applyProxy(clientBuilder);

            // 设置 SSL/TLS 配置
            applyTlsConfig(clientBuilder);

            // 设置拦截器
            applyInterceptors(clientBuilder);

            // 设置分发器
            if (dispatcher != null) {
                clientBuilder.dispatcher(dispatcher);
            }

            // 设置事件监听器工厂
            if (eventListenerFactory != null) {
                clientBuilder.eventListenerFactory(eventListenerFactory);
                // Runs after applyTimeouts, so the factory receives a non-null logger.
                if (eventListenerFactory instanceof LoggerEventListenerFactory) {
                    ((LoggerEventListenerFactory) eventListenerFactory).setLogger(logger);
                }
            }
            return clientBuilder.build();
        }

        /**
         * 附加日志器到拦截器
         */
        public final void attachLogger(Interceptor interceptor, Logger logger) {
            // Only LoggerInterceptor instances receive the logger; other interceptors are added
            // unchanged.
            if (interceptor instanceof LoggerInterceptor) {
                ((LoggerInterceptor) interceptor).setLogger(logger);
            }
        }

        /**
         * 应用超时配置
         */
        public final void applyTimeouts(OkHttpClient.Builder clientBuilder) {
            clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            clientBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
            clientBuilder.retryOnConnectionFailure(retryOnConnectionFailure);
            // The later apply steps dereference logger, so this default must be set before they
            // run. Calling them directly on a Builder without a logger throws
            // NullPointerException.
            if (logger == null) {
                logger = AndroidLogger.DEFAULT;
            }
        }

        /**
         * 应用 DNS 配置
         */
        public final void applyDns(OkHttpClient.Builder clientBuilder) {
            if (dns == null) {
                // 使用系统 DNS
                dns = SmartDns.newBuilder().addSystem().build();
            }
            // The resolver's string form is logged only in debug mode.
            if (logger.isDebug()) {
                logger.d("okhttp_.Client", String.valueOf(dns));
            }
            clientBuilder.dns(dns);
        }

        /**
         * 应用代理配置
         */
        public final void applyProxy(OkHttpClient.Builder clientBuilder) {
            if (proxy != null) {
                clientBuilder.proxy(proxy);
            }
        }

        /**
         * 应用 TLS 配置
         */
        public final void applyTlsConfig(OkHttpClient.Builder clientBuilder) {
            List<ConnectionSpec> connectionSpecs;
            if (tlsVersions != null && tlsVersions.length > 0) {
                ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(tlsVersions)
                        .build();
                // With explicit versions, plain HTTP stays allowed through CLEARTEXT, and TLS
                // connections use MODERN_TLS limited to the given versions. For example, passing
                // only TLS_1_2 excludes TLS 1.3.
                connectionSpecs = Arrays.asList(ConnectionSpec.CLEARTEXT, spec);
            } else {
                connectionSpecs = NetworkCompat.client().defaultConnectionSpecs();
            }
            clientBuilder.connectionSpecs(connectionSpecs);

            SSLSocketFactory factory = null;
            X509TrustManager trustManager = null;
            if (trustAll) {
                try {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    TrustManager[] trustManagers = SSLSocketFactoryProxy.getTrustManager();
                    sslContext.init(null, trustManagers, new SecureRandom());
                    factory = sslContext.getSocketFactory();
                    trustManager = (X509TrustManager) trustManagers[0];
                } catch (Throwable e) {
                    logger.e("okhttp_.Client", e.getMessage());
                    if (logger.isDebug()) {
                        e.printStackTrace();
                    }
                    trustManager = null;
                }
            }
            if (factory != null && trustManager != null) {
                clientBuilder.sslSocketFactory(factory, trustManager);
                clientBuilder.hostnameVerifier(new HostnameNotVerifier());
            }
        }

        /**
         * 应用拦截器
         */
        public final void applyInterceptors(OkHttpClient.Builder clientBuilder) {
            if (interceptors != null) {
                for (Interceptor interceptor : interceptors) {
                    clientBuilder.addInterceptor(interceptor);
                    attachLogger(interceptor, logger);
                }
            }
            if (networkInterceptors != null) {
                for (Interceptor interceptor : networkInterceptors) {
                    clientBuilder.addNetworkInterceptor(interceptor);
                    attachLogger(interceptor, logger);
                }
            }
            // The logging interceptor is added after the caller's interceptors, so among
            // application interceptors it runs innermost and records requests as they modified
            // them. With a non-empty prefix, each line goes through log, which prepends the
            // prefix.
            HttpLoggingInterceptor loggerInterceptor;
            String prefix = logger.getPrefix();
            if (!TextUtils.isEmpty(prefix)) {
                loggerInterceptor = new HttpLoggingInterceptor((message) -> Builder.log(prefix, message));
            } else {
                loggerInterceptor = new HttpLoggingInterceptor();
            }
            // BODY logs headers and bodies in debug mode; NONE keeps the interceptor in the chain
            // but silent.
            loggerInterceptor.setLevel(logger.isDebug() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
            clientBuilder.addInterceptor(loggerInterceptor);
        }

        public static void log(String prefix, String message) {
            // Prepends the prefix and writes through OkHttp logging's default logger.
            HttpLoggingInterceptor.Logger.DEFAULT.log(prefix + message);
        }
    }
}
