/*
 * Creates Retrofit service proxies from a base URL and a Builder that collects an OkHttpClient, a
 * Call.Factory, converter and call-adapter factories, and a logger. build first defaults the
 * logger to AndroidLogger.DEFAULT, so LoggerConverterFactory instances receive a non-null one. It
 * then applies the client, converters and call adapters in that order and returns Retrofit's proxy
 * for the API interface. Each build creates a new Retrofit, and a client is built through
 * OkHttpFactory only when none was given.
 */
package io.github.obdania.network;

import io.github.obdania.network.log.AndroidLogger;
import io.github.obdania.network.log.Logger;
import io.github.obdania.network.retrofit.LoggerConverterFactory;

import java.util.LinkedList;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.CallAdapter;
import retrofit2.Converter;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Retrofit 工厂类
 * <p>
 * 提供创建配置好的 Retrofit 实例
 * 支持自定义配置
 */
public final class RetrofitFactory {
    /**
     * 创建一个 API 服务实例
     *
     * @param baseUrl Base URL
     * @return API 服务实例
     */
    public static <T> T create(String baseUrl, Class<T> api) {
        // Uses only defaults: Retrofit's built-in converters and call adapters, and an
        // OkHttpFactory default client.
        return new Builder(baseUrl).build(api);
    }

    /**
     * 创建 Retrofit.Builder
     *
     * @param baseUrl Base URL
     * @return Builder 实例
     */
    public static Builder createBuilder(String baseUrl) {
        return new Builder(baseUrl);
    }

    /**
     * Retrofit 构建器
     */
    public static final class Builder {
        /**
         * Passed to Retrofit.Builder.baseUrl, which throws for a URL whose path does not end in
         * '/'.
         */
        public final String baseUrl;
        public OkHttpClient client;
        public Call.Factory callFactory;
        public List<Converter.Factory> converterFactories;
        public List<CallAdapter.Factory> callAdapterFactories;
        public Logger logger;

        private Builder(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        /**
         * 设置 OkHttpClient
         *
         * @param client OkHttpClient 实例
         * @return Builder
         */
        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * 设置 Call.Factory
         *
         * @param callFactory Call.Factory 实例
         * @return Builder
         */
        public Builder callFactory(Call.Factory callFactory) {
            this.callFactory = callFactory;
            return this;
        }

        /**
         * 添加 Converter.Factory
         *
         * @param factory Converter.Factory 实例
         * @return Builder
         */
        public Builder addConverterFactory(Converter.Factory factory) {
            if (converterFactories == null) {
                // A LinkedList keeps insertion order, which is the order Retrofit tries these
                // factories after its built-in converter; the first one able to handle a type
                // wins.
                converterFactories = new LinkedList<>();
            }
            converterFactories.add(factory);
            return this;
        }

        /**
         * 添加 CallAdapter.Factory
         *
         * @param factory CallAdapter.Factory 实例
         * @return Builder
         */
        public Builder addCallAdapterFactory(CallAdapter.Factory factory) {
            if (callAdapterFactories == null) {
                callAdapterFactories = new LinkedList<>();
            }
            callAdapterFactories.add(factory);
            return this;
        }

        /**
         * 创建 API 服务实例
         *
         * @return API 服务实例
         */
        public <T> T build(Class<T> api) {
            if (logger == null) {
                logger = AndroidLogger.DEFAULT;
            }

            // 设置 Base URL
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(baseUrl);

            // 设置 OkHttpClient
            applyClient(retrofitBuilder);

            // 设置转换器工厂
            applyConverterFactories(retrofitBuilder);

            // 设置请求适配器工厂
            applyCallAdapterFactories(retrofitBuilder);

            // 设置 Call.Factory
            if (callFactory != null) {
                // Retrofit keeps a single call factory, and client() stores the client as that
                // factory, so a callFactory set here replaces the client applied earlier.
                retrofitBuilder.callFactory(callFactory);
            }

            // Retrofit checks that api is an interface and returns a proxy implementing it.
            return retrofitBuilder.build().create(api);
        }

        /**
         * 应用 OkHttpClient 配置
         */
        public final void applyClient(Retrofit.Builder retrofitBuilder) {
            // The default client is stored in the field, so later build calls on the same Builder
            // share it.
            if (client == null) {
                // 使用默认配置
                client = OkHttpFactory.create();
            }
            retrofitBuilder.client(client);
        }

        /**
         * 应用转换器工厂
         */
        public final void applyConverterFactories(Retrofit.Builder retrofitBuilder) {
            if (converterFactories != null) {
                for (Converter.Factory factory : converterFactories) {
                    retrofitBuilder.addConverterFactory(factory);
                    // Only LoggerConverterFactory instances get the logger; other factories are
                    // added unchanged.
                    if (factory instanceof LoggerConverterFactory) {
                        ((LoggerConverterFactory) factory).setLogger(logger);
                    }
                }
            }
        }

        /**
         * 应用请求适配器工厂
         */
        public final void applyCallAdapterFactories(Retrofit.Builder retrofitBuilder) {
            if (callAdapterFactories != null) {
                for (CallAdapter.Factory factory : callAdapterFactories) {
                    retrofitBuilder.addCallAdapterFactory(factory);
                }
            }
        }
    }
}
