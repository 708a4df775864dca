/*
 * Gives converter factories two per-method checks to decide whether they handle a service method:
 * an exact string inside @Headers, or an int read from @ConverterType.
 */
package app.net;

import retrofit2.http.Headers;

import io.github.obdania.network.retrofit.ConverterType;

import java.lang.annotation.Annotation;

import retrofit2.Converter;

/**
 * 标记使用的 Convertor 转换器
 */

public abstract class BaseConverterFactory extends Converter.Factory {
    /**
     * 判断第一个 Headers 注解中是否含有指定标记
     */
    public boolean hasEncodeFlag(Annotation[] annotations, String flag) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof Headers) {
                String[] values = ((Headers) annotation).value();
                if (values != null) {
                    for (String value : values) {
                        // Exact match only, so "isEncode: true" with a space does not count.
                        if (value.equals(flag)) {
                            return true;
                        }
                    }
                }
                // Stops after the first @Headers annotation, whether or not it matched.
                break;
            }
        }
        return false;
    }

    /**
     * 读取 ConverterType 注解的值，没有则返回 -1
     */
    public int getConverterType(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof ConverterType) {
                return ((ConverterType) annotation).value();
            }
        }
        // CipherConverterFactory compares against 1, so -1 never selects it.
        return -1;
    }
}
