package io.github.obdania.network;

import io.github.obdania.network.log.AndroidLogger;
import io.github.obdania.network.log.Logger;
import io.github.obdania.network.retrofit.LoggerConverterFactory;

import java.util.LinkedList;
import java.util.List;

import ob.b0_2;
import ob.i_2;

import ta.e_2;
import ta.z_2;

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
        public final String baseUrl;
        public z_2 client;
        public e_2.a_2 callFactory;
        public List<i_2.a_2> converterFactories;
        public List<ob.e_2.a_2> callAdapterFactories;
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
        public Builder client(z_2 client) {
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
        public Builder callFactory(e_2.a_2 callFactory) {
            this.callFactory = callFactory;
            return this;
        }

        /**
         * 添加 Converter.Factory
         *
         * @param factory Converter.Factory 实例
         * @return Builder
         */
        public Builder addConverterFactory(i_2.a_2 factory) {
            if (converterFactories == null) {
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
        public Builder addCallAdapterFactory(ob.e_2.a_2 factory) {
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
            b0_2.b_2 retrofitBuilder = new b0_2.b_2();
            retrofitBuilder.c(baseUrl);

            // 设置 OkHttpClient
            applyClient(retrofitBuilder);

            // 设置转换器工厂
            applyConverterFactories(retrofitBuilder);

            // 设置请求适配器工厂
            applyCallAdapterFactories(retrofitBuilder);

            // 设置 Call.Factory
            if (callFactory != null) {
                retrofitBuilder.f(callFactory);
            }

            return (T) retrofitBuilder.e().b(api);
        }

        /**
         * 应用 OkHttpClient 配置
         */
        public final void applyClient(b0_2.b_2 retrofitBuilder) {
            if (client == null) {
                // 使用默认配置
                client = OkHttpFactory.create();
            }
            retrofitBuilder.g(client);
        }

        /**
         * 应用转换器工厂
         */
        public final void applyConverterFactories(b0_2.b_2 retrofitBuilder) {
            if (converterFactories != null) {
                for (i_2.a_2 factory : converterFactories) {
                    retrofitBuilder.b(factory);
                    if (factory instanceof LoggerConverterFactory) {
                        ((LoggerConverterFactory) factory).setLogger(logger);
                    }
                }
            }
        }

        /**
         * 应用请求适配器工厂
         */
        public final void applyCallAdapterFactories(b0_2.b_2 retrofitBuilder) {
            if (callAdapterFactories != null) {
                for (ob.e_2.a_2 factory : callAdapterFactories) {
                    retrofitBuilder.a(factory);
                }
            }
        }
    }
}
