/*
 * Maps API classes to Provider factories and caches one created instance per class, built lazily
 * on the first getService for it. register only records the provider. getService checks the cache
 * and otherwise creates the instance under a lock. destroy drops cached instances, so the next
 * getService creates a fresh one from the provider that is still registered.
 */
package io.github.obdania.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * API 服务管理器
 * <p>
 * 支持动态注册和获取 API 服务实例
 * 支持销毁已创建的 API 服务实例
 */
public class ApiManager {
    // 服务提供者字典
    public final Map<Class<?>, Provider<?>> providers;
    // 服务实例字典
    public final Map<Class<?>, Object> services;

    private ApiManager() {
        providers = new ConcurrentHashMap<>(5);
        services = new ConcurrentHashMap<>(5);
    }

    public static ApiManager get() {
        return ApiManagerHolder.getInstance();
    }

    public void destroy() {
        services.clear();
    }

    @SuppressWarnings("unchecked")
    public <PROVIDER extends Provider<?>> PROVIDER getProvider(Class<?> api) {
        return (PROVIDER) providers.get(api);
    }

    @SuppressWarnings("unchecked")
    public <SERVICE> SERVICE getService(Class<SERVICE> api) {
        SERVICE service = (SERVICE) services.get(api);
        if (service != null) {
            return service;
        } else {
            // The first lookup runs without a lock. Creation is synchronized on the services map
            // and rechecked, so concurrent first calls invoke create only once. Asking for an API
            // with no registered provider throws.
            synchronized (services) {
                // 双重检查，避免重复创建
                service = (SERVICE) services.get(api);
                if (service == null) {
                    if (!providers.containsKey(api)) {
                        throw new RuntimeException(api + " NOT register provider");
                    }
                    service = ((Provider<SERVICE>) providers.get(api)).create();
                    services.put(api, service);
                }
            }
            return service;
        }
    }

    /**
     * Replacing a provider leaves any instance already cached for that API in use until
     * destroy(api) removes it.
     */
    public <SERVICE> void register(Class<SERVICE> api, Provider<SERVICE> provider) {
        providers.put(api, provider);
    }

    public void destroy(Class<?> api) {
        services.remove(api);
    }

    /**
     * 静态内部类实现单例
     */
    public static final class ApiManagerHolder {
        public static final ApiManager INSTANCE = new ApiManager();

        public static ApiManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 服务提供者接口
     *
     * @param <SERVICE> 服务类型
     */
    public interface Provider<SERVICE> {
        /**
         * 创建服务实例
         *
         * @return 服务实例
         */
        SERVICE create();
    }
}
