package io.github.obdania.network;

import android.text.TextUtils;

import hb.a_2;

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

import ta.g0_2;
import ta.l_2;
import ta.p_2;
import ta.q_2;
import ta.r_2;
import ta.w_2;
import ta.z_2;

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
    public static z_2 create() {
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
        public int connectTimeout = 20 * 1000;
        public int readTimeout = 20 * 1000;
        public int writeTimeout = 20 * 1000;
        public boolean retryOnConnectionFailure = true;
        public boolean trustAll;
        public SmartDns dns;
        public Proxy proxy;
        public List<w_2> interceptors;
        public List<w_2> networkInterceptors;
        public r_2.c_2 eventListenerFactory;
        public p_2 dispatcher;
        public g0_2[] tlsVersions;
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

        public Builder addInterceptor(w_2 interceptor) {
            if (interceptors == null) {
                interceptors = new ArrayList<>(5);
            }
            interceptors.add(interceptor);
            return this;
        }

        public Builder addNetworkInterceptor(w_2 interceptor) {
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
        public Builder dispatcher(p_2 dispatcher) {
            this.dispatcher = dispatcher;
            return this;
        }

        public Builder dns(q_2 dns) {
            this.dns = dns instanceof SmartDns ? (SmartDns) dns : SmartDns.newBuilder().addDns(dns).build();
            return this;
        }

        public Builder eventListenerFactory(r_2.c_2 factory) {
            eventListenerFactory = factory;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder httpProxy(String host, int port) {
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
        public Builder tlsVersions(g0_2... tlsVersions) {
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
        public z_2 build() {
            z_2.a_2 clientBuilder = new z_2.a_2();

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
                clientBuilder.g(dispatcher);
            }

            // 设置事件监听器工厂
            if (eventListenerFactory != null) {
                clientBuilder.i(eventListenerFactory);
                if (eventListenerFactory instanceof LoggerEventListenerFactory) {
                    ((LoggerEventListenerFactory) eventListenerFactory).setLogger(logger);
                }
            }
            return clientBuilder.c();
        }

        /**
         * 附加日志器到拦截器
         */
        public final void attachLogger(w_2 interceptor, Logger logger) {
            if (interceptor instanceof LoggerInterceptor) {
                ((LoggerInterceptor) interceptor).setLogger(logger);
            }
        }

        /**
         * 应用超时配置
         */
        public final void applyTimeouts(z_2.a_2 clientBuilder) {
            clientBuilder.e(connectTimeout, TimeUnit.MILLISECONDS);
            clientBuilder.S(readTimeout, TimeUnit.MILLISECONDS);
            clientBuilder.V(writeTimeout, TimeUnit.MILLISECONDS);
            clientBuilder.T(retryOnConnectionFailure);
            if (logger == null) {
                logger = AndroidLogger.DEFAULT;
            }
        }

        /**
         * 应用 DNS 配置
         */
        public final void applyDns(z_2.a_2 clientBuilder) {
            if (dns == null) {
                // 使用系统 DNS
                dns = SmartDns.newBuilder().addSystem().build();
            }
            if (logger.isDebug()) {
                logger.d("okhttp_.Client", String.valueOf(dns));
            }
            clientBuilder.h(dns);
        }

        /**
         * 应用代理配置
         */
        public final void applyProxy(z_2.a_2 clientBuilder) {
            if (proxy != null) {
                io.github.obdania.network.R(proxy);
            }
        }

        /**
         * 应用 TLS 配置
         */
        public final void applyTlsConfig(z_2.a_2 clientBuilder) {
            List<l_2> connectionSpecs;
            if (tlsVersions != null && tlsVersions.length > 0) {
                l_2 spec = new l_2.a_2(l_2.i)
                        .f(tlsVersions)
                        .a();
                connectionSpecs = Arrays.asList(l_2.k, spec);
            } else {
                connectionSpecs = NetworkCompat.client().defaultConnectionSpecs();
            }
            clientBuilder.f(connectionSpecs);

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
                clientBuilder.U(factory, trustManager);
                clientBuilder.P(new HostnameNotVerifier());
            }
        }

        /**
         * 应用拦截器
         */
        public final void applyInterceptors(z_2.a_2 clientBuilder) {
            if (interceptors != null) {
                for (w_2 interceptor : interceptors) {
                    clientBuilder.a(interceptor);
                    attachLogger(interceptor, logger);
                }
            }
            if (networkInterceptors != null) {
                for (w_2 interceptor : networkInterceptors) {
                    clientBuilder.b(interceptor);
                    attachLogger(interceptor, logger);
                }
            }
            a_2 loggerInterceptor;
            String prefix = logger.getPrefix();
            if (!TextUtils.isEmpty(prefix)) {
                loggerInterceptor = new a_2((message) -> Builder.log(prefix, message));
            } else {
                loggerInterceptor = new a_2();
            }
            loggerInterceptor.c(logger.isDebug() ? a_2.a_3.BODY : a_2.a_3.NONE);
            clientBuilder.a(loggerInterceptor);
        }

        public static void log(String prefix, String message) {
            a_2.b_2.b.a(prefix + message);
        }
    }
}
