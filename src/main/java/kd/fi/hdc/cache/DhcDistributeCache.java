/*
 * The project's region "fi-dhc" of the platform's distributed cache. Text is kept as given and
 * other values as JSON; get(key) gives the text, get(key, type) reads it back as that type.
 */
package kd.fi.hdc.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 报账工作台分布式缓存（区域 fi-dhc）：文本原样保存，其他值保存为 JSON
 */
public class DhcDistributeCache {

    private static final String REGION = "fi-dhc";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    public static String get(String key) {
        return cache().get(key);
    }

    public static <T> T get(String key, Class<T> type) {
        String value = get(key);
        if (value == null || type == String.class) {
            return type.cast(value);
        }
        return SerializationUtils.fromJsonString(value, type);
    }

    public static void put(String key, Object value) {
        cache().put(key, value instanceof String ? (String) value : SerializationUtils.toJsonString(value));
    }

    public static void remove(String key) {
        cache().remove(key);
    }
}
